@file:JvmName("StreamedObjectsUtils")

package com.telteno.commons.java.spring.remoting.streaming

import java.io.OutputStream
import java.util.function.Consumer

/**
 * Executes server query that is expected to write objects to given
 * stream, and objects are read back as a list.
 */
fun <T> ListQuery<T>.queryList(): List<T> = ListReader(this).getList()

/**
 * Executes server query that is expected to write objects to given
 * stream, and objects are read back as a map.
 */
fun <K, V> MapQuery<K, V>.queryMap(): Map<K, V> = MapReader(this).getMap()

/**
 * Executes given query, and the objects written to given [OutputStream] are read back as a list.
 */
inline fun <reified T> queryList(query: Consumer<OutputStream>): List<T> = queryList(T::class.java, query)

/**
 * Executes given query, and the objects written to given [OutputStream] are read back as a list.
 */
fun <T> queryList(elementType: Class<T>, query: Consumer<OutputStream>): List<T> = object: ListQuery<T> {
    // The reified overload passes T::class.java here, so the element type reported to the reader
    // is the erased runtime class.
    override fun getElementType(): Class<T> = elementType
    // The plain consumer is adapted to ListQuery, so the same reader path serves both forms.
    override fun execute(out: OutputStream) = query.accept(out)
}.queryList()

/**
 * Executes given query, and the objects written to given [OutputStream] are read back as a map.
 */
fun <K, V> queryMap(keyType: Class<K>, valueType: Class<V>, query: Consumer<OutputStream>): Map<K, V> = object: MapQuery<K, V> {
    // Key and value types are reported separately, as the map reader asks for each on its own.
    override fun getKeyType(): Class<K> = keyType
    override fun getValueType(): Class<V> = valueType
    override fun execute(out: OutputStream) = query.accept(out)
}.queryMap()
