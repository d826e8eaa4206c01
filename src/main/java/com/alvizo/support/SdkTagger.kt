package com.alvizo.support

/**
 * Класс Tagger для указания основной подсистемы - ScanningSDK
 * */
internal open class SdkTagger(subTag: String) : Tagger("Alvizo.ScanningSDK.$subTag")
