package com.vallaria.mobile.android;

import com.vallaria.mobile.IRegularExpression;
import com.vallaria.mobile.IRegularExpressionMatch;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExpAndroid implements IRegularExpression {

    private Pattern regExp;
    private int     regExpFlags;

    //=================================================================================================================
    public RegExpAndroid() { }

    //=================================================================================================================
    /**
     * Case sensitive.
     * Compiles the regular expression.
     * @param re The regular expression to compile.
     * @throws java.lang.IllegalArgumentException on illegal regular expression.
     */
    public void compile(String re) {

        compile(re, 0);
    }

    //=================================================================================================================
    public void compile(String re, int flags) {

        regExpFlags = flags;
        int android_flags = 0;

        // Bit 0 of the flags requests case insensitive matching.
        if((flags & 1) != 0)
            android_flags |= Pattern.CASE_INSENSITIVE;

        regExp = Pattern.compile(re, android_flags);

    }

    //=================================================================================================================
    /**
     * Searches the string returning a IRegularExpressionMatch on the first match of the compiled regular expression.
     * @return The first match or null if no match.
     */
    public IRegularExpressionMatch match(String str) {

        if(regExp != null) {

            Matcher matcher = regExp.matcher(str);

            if(matcher.find(0))
                return new RegExpMatchAndroid(matcher);
        }

        return null;
    }

    //=================================================================================================================
    public int getFlags() {

        return regExpFlags;
    }

    //=================================================================================================================
    public  String getPattern() {

        if(regExp != null)
            return regExp.pattern();

        return null;
    }




    /*****************************************************************************************************************
     * Class RegExpMatchAndroid is the regular expression match implementation based on java.util.regex.
     *****************************************************************************************************************/
    public class RegExpMatchAndroid implements IRegularExpressionMatch {

        private Matcher matcher;

        //=============================================================================================================
        private RegExpMatchAndroid(Matcher matcher) {

            super();
            this.matcher = matcher;
        }

        //=============================================================================================================
        /**
         * Returns the the sub match corresponding to the given index if such found, null is being returned otherwise.
         * @param subMatchIndex Index of a sub match to be returned. The match at index 0 is the original full match itself.
         * @return The sub match corresponding to the given index.
         */
        public String getSubMatch(int subMatchIndex) {

            if(matcher != null && (subMatchIndex >= 0 && subMatchIndex <= matcher.groupCount())) {

                try {

                    return matcher.group(subMatchIndex);

                } catch (IllegalStateException ex) {

                    ex.printStackTrace();
                }
            }

            return null;
        }

        //=============================================================================================================
        public String replace(String str) {

            return matcher.replaceFirst(str);
        }

    }
}
