/*
 * Lays out receipts as text lines, paints them onto a white bitmap 576 pixels wide, and turns any
 * bitmap into an ESC/POS raster byte stream. ticket, counterTicket and sample only build Ln lists
 * for render, which wraps, sizes and draws them. toBytes is a separate step applied to the result,
 * and it produces the kind of payload BtPrinter.print writes as-is.
 */
package live.chuangfeng.printrelay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import java.io.ByteArrayOutputStream

// ESC/POS 热感打印排版。
// 思路：把一张单渲染成黑白点阵图，再转成位图指令送给机器。
object EscPos {

    /**
     * This width also fixes the raster row length in toBytes: (576 + 7) / 8 = 72 bytes.
     */
    private const val WIDTH = 576   // 列印宽度（像素）

    /**
     * One line before wrapping: size is the text size in pixels and also drives the line height,
     * and gapAfter is extra space below the line.
     */
    private data class Ln(
        val text: String,
        val size: Float,
        val bold: Boolean = false,
        val align: Paint.Align = Paint.Align.LEFT,
        val gapAfter: Float = 6f,
    )

    /**
     * Kitchen-style ticket with names and quantities but no prices; the trailing empty line adds
     * 26 × 1.35 = 35 pixels of blank paper.
     */
    fun ticket(order: PrintOrder, stationName: String): Bitmap {
        val lines = mutableListOf<Ln>()
        lines += Ln("" + stationName + "", 36f, true, Paint.Align.CENTER, 10f)
        // #编号 放大加粗
        lines += Ln("#" + order.number, 44f, true, Paint.Align.CENTER, 6f)
        val meta = buildString {
            append(order.diningType.ifBlank { "未指定" })
            if (order.table.isNotBlank()) append("  桌號 ").append(order.table)
        }
        lines += Ln(meta, 30f, true, Paint.Align.CENTER, 6f)
        lines += Ln("------------------------------", 26f, align = Paint.Align.CENTER, gapAfter = 8f)
        order.items.forEach {
            lines += Ln(it.name + " x" + it.qty, 34f, true)
        }
        if (order.note.isNotBlank()) {
            lines += Ln("------------------------------", 26f, align = Paint.Align.CENTER, gapAfter = 8f)
            lines += Ln("備註：" + order.note, 30f, true)
        }
        lines += Ln("------------------------------", 26f, align = Paint.Align.CENTER, gapAfter = 8f)
        lines += Ln("", 26f, align = Paint.Align.CENTER, gapAfter = 0f)
        return render(lines)
    }

    // 客戶帳單（櫃台用，明細較完整）
    fun counterTicket(order: PrintOrder): Bitmap {
        val lines = mutableListOf<Ln>()
        lines += Ln("顧客帳單", 34f, true, Paint.Align.CENTER, 8f)
        lines += Ln("#" + order.number, 44f, true, Paint.Align.CENTER, 6f)
        val meta = buildString {
            append(order.diningType.ifBlank { "未指定" })
            if (order.table.isNotBlank()) append("  桌號 ").append(order.table)
        }
        lines += Ln(meta, 30f, true, Paint.Align.CENTER, 6f)
        // The customer line needs a name; a phone number alone is never printed.
        if (order.customer.isNotBlank()) {
            lines += Ln(
                "顧客：" + order.customer + if (order.phone.isNotBlank()) " (" + order.phone + ")" else "",
                26f, align = Paint.Align.CENTER, gapAfter = 6f
            )
        }
        lines += Ln("------------------------------", 26f, align = Paint.Align.CENTER, gapAfter = 8f)
        order.items.forEach {
            // A line total appears only when the price is positive, e.g. price 60 with qty 2 gives
            // three spaces then $120.
            val tail = if (it.price > 0) "   $${it.price * it.qty}" else ""
            lines += Ln(it.name + " x" + it.qty + tail, 30f)
        }
        lines += Ln("------------------------------", 26f, align = Paint.Align.CENTER, gapAfter = 8f)
        // The total is skipped when it is not positive, but the paid or unpaid line always prints.
        if (order.total > 0) {
            lines += Ln("合計 $" + order.total, 34f, true, Paint.Align.CENTER, 8f)
        }
        lines += Ln(if (order.paid) "已付款" else "未付款", 30f, true, Paint.Align.CENTER, 6f)
        if (order.note.isNotBlank()) lines += Ln("備註：" + order.note, 26f, align = Paint.Align.CENTER, gapAfter = 6f)
        return render(lines)
    }

    fun sample(title: String): Bitmap {
        return render(
            listOf(
                Ln("晨星出單中繼", 36f, true, Paint.Align.CENTER, 10f),
                Ln("測試列印", 34f, true, Paint.Align.CENTER, 8f),
                Ln("印表機：" + title, 30f, align = Paint.Align.CENTER, gapAfter = 8f),
                Ln("中文點陣圖列印正常", 30f, align = Paint.Align.CENTER, gapAfter = 8f),
                Ln("1234567890", 30f, align = Paint.Align.CENTER, gapAfter = 0f),
            )
        )
    }

    // ---- 内部渲染 ----

    private fun render(lines: List<Ln>): Bitmap {
        val pad = 10f
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        }
        // 先按寬度斷行並計算實際需要的高度，再畫到正確尺寸的點陣圖上
        val wrapped = mutableListOf<Ln>()
        // Greedy per-character wrap: a character that would push the line past 556 pixels (576 − 2
        // × 10) starts a new line, unless the current line is empty, so one over-wide character
        // still gets a line.
        for (ln in lines) {
            textPaint.textSize = ln.size
            textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, if (ln.bold) Typeface.BOLD else Typeface.NORMAL)
            val maxW = WIDTH - 2 * pad
            var cur = StringBuilder()
            for (ch in ln.text) {
                if (textPaint.measureText(cur.toString() + ch) > maxW && cur.isNotEmpty()) {
                    wrapped += ln.copy(text = cur.toString()); cur = StringBuilder().append(ch)
                } else cur.append(ch)
            }
            // The remainder is always added, so empty text still yields one empty line that takes
            // up vertical space.
            wrapped += ln.copy(text = cur.toString())
        }
        var h = pad.toInt()
        // Each line adds size × 1.35 plus gapAfter, truncated: a 36-pixel line with gap 10 adds
        // 58, while y in the drawing loop advances by the untruncated 58.6.
        for (ln in wrapped) h += (ln.size * 1.35f + ln.gapAfter).toInt()
        h += pad.toInt()
        // An 80-pixel floor keeps a near-empty list from producing a tiny bitmap.
        if (h < 80) h = 80
        val bmp = Bitmap.createBitmap(WIDTH, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        var y = pad
        for (ln in wrapped) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                textSize = ln.size
                typeface = Typeface.create(Typeface.SANS_SERIF, if (ln.bold) Typeface.BOLD else Typeface.NORMAL)
                textAlign = ln.align
            }
            // x is the anchor for the chosen textAlign: 288 for centre, 566 for right, otherwise
            // the left padding of 10.
            val x = when (ln.align) {
                Paint.Align.CENTER -> WIDTH / 2f
                Paint.Align.RIGHT -> WIDTH - pad
                else -> pad
            }
            // drawText takes a baseline, so adding size puts the glyph tops near y.
            c.drawText(ln.text, x, y + ln.size, p)
            y += ln.size * 1.35f + ln.gapAfter
        }
        return bmp
    }

    /** 圖片轉 ESC/POS 位圖指令，自動二值化。 */
    fun toBytes(bmp: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        // ESC @ resets the printer before the image.
        out.write(byteArrayOf(0x1B, 0x40))
        val w = bmp.width
        val h = bmp.height
        val bytesPerRow = (w + 7) / 8
        // GS v 0 in mode 0 starts a raster image; the width in bytes and then the height in dots
        // follow, low byte first, e.g. 576 × 300 gives 72, 0, 44, 1.
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
        out.write(byteArrayOf(bytesPerRow.toByte(), (bytesPerRow shr 8).toByte()))
        out.write(byteArrayOf(h.toByte(), (h shr 8).toByte()))
        val row = ByteArray(bytesPerRow)
        for (yy in 0 until h) {
            row.fill(0)
            for (xx in 0 until w) {
                val pixel = bmp.getPixel(xx, yy)
                val r = Color.red(pixel); val g = Color.green(pixel); val b = Color.blue(pixel)
                // Weighted luminance runs from 0 to 255; only values under 128 print, so mid-grey
                // 128 stays blank.
                val lum = (r * 299 + g * 587 + b * 114) / 1000
                if (lum < 128) {
                    // Bits are packed with the leftmost pixel first: pixel 10 sets 0x80 shr 2 =
                    // 0x20 in byte 1. Alpha is ignored.
                    row[xx / 8] = (row[xx / 8].toInt() or (0x80 shr (xx % 8))).toByte()
                }
            }
            out.write(row)
        }
        // ESC d 4 feeds four lines, then GS V with mode 1 cuts the paper.
        out.write(byteArrayOf(0x1B, 0x64, 0x04))
        out.write(byteArrayOf(0x1D, 0x56, 0x01))
        return out.toByteArray()
    }
}
