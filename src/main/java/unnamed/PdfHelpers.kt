/* Thin helpers over kotlin-stdlib that PdfView calls from Java. */
package unnamed

import kotlin.math.roundToInt

object RangeUtils {
  @JvmStatic fun coerceIn(value: Long, min: Long, max: Long): Long = value.coerceIn(min, max)
  @JvmStatic fun coerceIn(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)
  @JvmStatic fun coerceIn(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)
}

object IntConverter {
  @JvmStatic fun roundToInt(value: Float): Int = value.roundToInt()
  @JvmStatic fun roundToInt(value: Double): Int = value.roundToInt()
}

object ListUtils {
  @JvmStatic fun lastIndex(list: List<*>): Int = list.lastIndex
  @JvmStatic fun listOf(element: Any?): List<Any?> = kotlin.collections.listOf(element)
}

object EmptyListHolder : AbstractList<Nothing>(), RandomAccess {
  override val size: Int get() = 0
  override fun get(index: Int): Nothing = throw IndexOutOfBoundsException("Empty list doesn't contain element at index $index.")
}

object StringMatching {
  @JvmStatic fun startsWith(value: String, prefix: String, ignoreCase: Boolean): Boolean = value.startsWith(prefix, ignoreCase)
}

object ModuleHelper {
  @JvmStatic fun areEqual(first: Any?, second: Any?): Boolean = first == second
}

object KeyBuilder {
  @JvmStatic fun of(first: String, second: Int, third: String, fourth: Int, fifth: String): StringBuilder =
    StringBuilder().append(first).append(second).append(third).append(fourth).append(fifth)
}

object PrefixKeys {
  @JvmStatic fun withPrefix(value: Int, prefix: String): String = prefix + value
}

object NativeKeys {
  @JvmStatic fun withPrefix(value: Long, prefix: String): String = prefix + value
}
