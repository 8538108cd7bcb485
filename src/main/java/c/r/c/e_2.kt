@file:JvmName("e_2")

package c.r.c

import java.util.Arrays

private val a = arrayOfNulls<Any>(0)

// Copies the collection into a new array, growing or trimming it if the collection
// yields more or fewer elements than its reported size.
fun Collection<*>.a(): Array<Any?> {
    val count = size
    if (count != 0) {
        val iterator = iterator()
        if (iterator.hasNext()) {
            var result = arrayOfNulls<Any>(count)
            var index = 0
            while (true) {
                val filled = index + 1
                result[index] = iterator.next()
                if (filled >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // Grows by about half, e.g. filled 10 gives (31 ushr 1) = 15. ushr keeps an
                    // overflowed product non-negative.
                    var newSize = filled * 3 + 1 ushr 1
                    // A result no larger than filled means the product overflowed, so the size is
                    // clamped to 2147483645, and it throws once that cap is reached.
                    if (newSize <= filled) {
                        if (filled >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        newSize = 2147483645
                    }
                    result = Arrays.copyOf(result, newSize)
                } else if (!iterator.hasNext()) {
                    return Arrays.copyOf(result, filled)
                }
                index = filled
            }
        }
    }
    // Empty input, whether size is 0 or the iterator yields nothing, always returns the same
    // shared zero-length array.
    return a
}

// Copies the collection into the given array when it fits, otherwise into a new array
// of the same component type; a null marks the end when the given array is longer.
@Suppress("UNCHECKED_CAST")
fun Collection<*>.b(array: Array<Any?>): Array<Any?> {
    val count = size
    var index = 0
    if (count == 0) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
    } else {
        val iterator = iterator()
        if (iterator.hasNext()) {
            var result: Array<Any?> = if (count <= array.size) {
                array
            } else {
                // Created reflectively so the new array keeps the caller's component type.
                java.lang.reflect.Array.newInstance(array.javaClass.componentType, count) as Array<Any?>
            }
            while (true) {
                val filled = index + 1
                result[index] = iterator.next()
                if (filled >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    var newSize = filled * 3 + 1 ushr 1
                    if (newSize <= filled) {
                        if (filled >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        newSize = 2147483645
                    }
                    result = Arrays.copyOf(result, newSize)
                } else if (!iterator.hasNext()) {
                    if (result === array) {
                        // filled is below the array length here, so writing the null end marker
                        // stays in bounds.
                        array[filled] = null
                        return array
                    }
                    return Arrays.copyOf(result, filled)
                }
                index = filled
            }
        }
        // size reported elements but the iterator yielded none, so this is treated like the empty
        // case.
        if (array.isNotEmpty()) {
            array[0] = null
        }
    }
    return array
}
