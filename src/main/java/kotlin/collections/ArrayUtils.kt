package kotlin.collections

internal open class ArrayUtils : ArraysInternal()
