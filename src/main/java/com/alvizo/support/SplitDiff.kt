/*
 * Splits two collections into items unique to each side and items with a predicate match on the
 * other side, keeping input order. It returns ((leftUnique, leftCommon), (rightCommon,
 * rightUnique)).
 */
package com.alvizo.support

fun <T, S> splitDiff(
        list1: Iterable<T>, list2: Iterable<S>, predicate: (left: T, right: S)->Boolean = {left: T, right: S -> left == right}
)
        : Pair<Pair<List<T>, /* common */ List<T>>, Pair</* common */ List<S>, List<S>>> {
    val leftUnique = mutableListOf<T>()
    val leftCommon = mutableListOf<T>()
    list1.forEach { item ->
        list2.firstOrNull { predicate(item, it) }.apply {
            if (null == this) { leftUnique += item } else { leftCommon += item }
        }
    }
    val left = Pair(leftUnique/* unique */, leftCommon/* common */)

    val rightUnique = mutableListOf<S>()
    val rightCommon = mutableListOf<S>()
    list2.forEach { item ->
        list1.firstOrNull { predicate(it, item) }.apply {
            if (null == this) { rightUnique += item } else { rightCommon += item }
        }
    }
    val right = Pair(rightCommon/* common */, rightUnique/* unique */)

    return Pair(left, right)
}
