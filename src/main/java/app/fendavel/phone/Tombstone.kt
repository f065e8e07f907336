package app.fendavel.phone

import java.util.Locale

/**
 * Reads an Android 12+ native-crash tombstone (the protobuf ApplicationExitInfo hands out) into
 * text: the signal, the abort message, the causes and the crashing thread's backtrace.
 */
object Tombstone {

    /** One protobuf field: its number, and its value as a number or as bytes. */
    private class Field(val no: Int, val num: Long, val bytes: ByteArray?)

    /** The fields of one message in order; a malformed message throws. */
    private fun fields(b: ByteArray): List<Field> {
        val out = ArrayList<Field>()
        var i = 0
        fun varint(): Long { var v = 0L; var s = 0; while (true) { val c = b[i++].toInt(); v = v or ((c and 0x7f).toLong() shl s); if (c and 0x80 == 0) return v; s += 7 } }
        fun fixed(n: Int): Long { var v = 0L; for (k in 0 until n) v = v or ((b[i++].toLong() and 0xff) shl (8 * k)); return v }
        while (i < b.size) {
            val tag = varint(); val no = (tag ushr 3).toInt()
            out += when ((tag and 7).toInt()) {
                0 -> Field(no, varint(), null)
                1 -> Field(no, fixed(8), null)
                2 -> { val n = varint().toInt(); Field(no, 0, b.copyOfRange(i, i + n)).also { i += n } }
                5 -> Field(no, fixed(4), null)
                else -> throw IllegalArgumentException("wire type ${tag and 7}")
            }
        }
        return out
    }

    private fun List<Field>.num(no: Int) = firstOrNull { it.no == no }?.num ?: 0L
    private fun List<Field>.str(no: Int) = firstOrNull { it.no == no }?.bytes?.let { String(it) } ?: ""
    private fun List<Field>.all(no: Int) = filter { it.no == no }.mapNotNull { it.bytes?.let(::fields) }

    /** The crash as text, or null when the bytes are no tombstone. */
    fun describe(bytes: ByteArray): String? = try {
        val t = fields(bytes)
        val out = StringBuilder()
        // Tombstone: tid 6, signal_info 10, abort_message 14, causes 15, threads 16.
        t.all(10).firstOrNull()?.let { s ->
            out.append("signal ${s.num(1)} (${s.str(2)}), code ${s.num(3)} (${s.str(4)})")
            if (s.num(8) != 0L) out.append(", fault addr 0x").append(java.lang.Long.toHexString(s.num(9)))
            out.append('\n')
        }
        t.str(14).takeIf { it.isNotEmpty() }?.let { out.append("Abort message: '").append(it).append("'\n") }
        t.all(15).forEach { out.append("Cause: ").append(it.str(1)).append('\n') }
        // threads is a map: each entry holds the thread id (1) and the thread (2).
        val tid = t.num(6)
        t.all(16).firstOrNull { it.num(1) == tid }?.all(2)?.firstOrNull()?.let { th ->
            out.append("Thread ").append(th.str(2)).append(" (").append(tid).append("):\n")
            // BacktraceFrame: rel_pc 1, function_name 4, function_offset 5, file_name 6.
            th.all(4).forEachIndexed { n, f ->
                out.append(String.format(Locale.ROOT, "  #%02d pc %016x  %s", n, f.num(1), f.str(6)))
                if (f.str(4).isNotEmpty()) out.append(" (").append(f.str(4)).append('+').append(f.num(5)).append(')')
                out.append('\n')
            }
        }
        out.toString().ifEmpty { null }
    } catch (_: Exception) { null }
}
