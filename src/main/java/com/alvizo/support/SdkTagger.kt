package com.alvizo.support

/**
 * Класс Tagger для указания основной подсистемы - ScanningSDK
 * */
open class SdkTagger(subTag: String) : Tagger("Alvizo.ScanningSDK.$subTag")
