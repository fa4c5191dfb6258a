import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    public String message = "";
    public boolean paused = false;
    private static int linesPerPage = 5;
    public Actor player;
    public Actor anchor;
    public String dialogText;
    public static String[] labels;
    public Image[] icons;
    public Image[] uiImages;
    public Image[] images;
    public Actor[] actors;
    public int[] slots;
    public Image fontImage;
    public int tick;
    public int stage;
    public int cameraX3;
    public int anchorX;
    public int level;
    public int facing;
    public Actor cursorActor;
    public int depth;
    public static int screenWidth;
    public static int screenHeight;
    private static int[][] animFrames;
    public int cursorCol;            // 光标列
    public int cursorRow;            // 光标行
    private static int[] enteredCode;
    private static int[][] godAnimations;
    private static Image[] enigmaTiles;
    private static int[] assigned;
    private static int[] buttonIds;
    private static final int[] dialTarget = {69, 71, 89, 80, 84};
    public int barLeft;
    public int barRight;
    private static int[] choices;
    private static boolean[] barFilled;
    public int screenState;
    public int selectedIndex;
    public static int gameMode;
    public static int frameDelay;
    public boolean actionReady;
    public int nearestDistance;
    public Actor current;
    public String currentString;
    public int offsetX;
    public int lineCount;                     // 行数
    private static int boxWidth;
    private static int boxHeight;
    public int panelHeight;
    public int[] counters = new int[12];
    public int extraCounter;
    public static boolean animating = true;
    public long lastFrameTime;
    private static final int[] lengthExtraBits = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99};
    private static final int[] lengthBase = new int[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0};
    private static final int[] distExtraBits = new int[]{0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    private static final int[] distBase = new int[]{1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final int[] codeLengthOrder = new int[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    private static int inPos;
    private static int bitBuf;
    private static int bitCount;
    public static int imgWidth;
    public static int imgHeight;
    public static int bitDepth;
    public static int keyMaskD;
    public static int dataOffset;
    /**
     * Copied as the final 12 bytes written after the rewritten IDAT.
     */
    public static final byte[] iendChunk;


    /**
     * Compares only the cursor's max corner with lc's min corner. It also marks lc inactive
     * whenever it returns true.
     */
    private boolean isOnScreen(Actor lc) {
        int dx = cursorActor.maxX - lc.minX;
        int dy = cursorActor.maxY - lc.minY;

        boolean inside = dx > 0 && dy > 0;
        lc.active = !inside;

        return inside;
    }

    private void initLevel(int mode) {
        System.out.print("SHOW ENIMGA 4");

        currentString = null;
        cursorCol = 0;
        cursorRow = 0;
        // These arrays keep their contents across calls once created. assigned and barFilled are
        // reset on every call.
        if (animFrames == null) {
            animFrames = new int[4][4];
        }
        if (enteredCode == null) {
            enteredCode = new int[]{-1, -1, -1, -1};
        }

        if (godAnimations == null) {
            godAnimations = new int[4][4];
            enigmaTiles = null;
        }

        assigned = new int[]{-1, -1, -1, -1};
        if (buttonIds == null) {
            buttonIds = new int[]{65, 65, 65, 65, 65};
        }
        barRight = 0;
        barLeft = 0;
        if (choices == null) {
            choices = new int[]{1, 1, 1};
        }

        barFilled = new boolean[5];
        screenState = mode;
    }

    private void drawBackground(Graphics graphics) {
        for (int x = 0; x < screenWidth; x += 32) {
            for (int y = 0; y < screenHeight; y += 32) {
                graphics.drawImage(uiImages[38], x, y, 0);
            }
        }
    }

    private void checkInteraction(Actor target) {
        if (target.solid) {

            int dx = target.x + target.width / 2 - cameraX3;            //角色中心坐标
            int dy = target.y + target.height / 2 - anchorX + 14;

            // Only a target nearer than the current best is tested once one has been found.
            if (!actionReady || dx * dx + dy * dy < nearestDistance) {

                // 旋转 45 度 (46341 ≈ 2^16 / √2)
                int rx = dx * 46341 - dy * 46341;
                // Results are 65536-scaled coordinates turned 45°. The int range holds while |dx|
                // + |dy| stays below about 46340.
                int ry = dy * 46341 + dx * 46341;

                int minX = 0, maxX = 0, minY = 0, maxY = 0;

                // The limits are multiples of 65536: 786432 = 12, 2097152 = 32 and 3145728 = 48.
                // This gives a box offset toward the facing side. Any other facing leaves all
                // limits at 0.
                switch (facing) {
                    case 0:
                        minX = -3145728;
                        maxX = 786432;
                        minY = -2097152;
                        maxY = 2097152;
                        break;

                    case 1:
                        minX = -786432;
                        maxX = 3145728;
                        minY = -2097152;
                        maxY = 2097152;
                        break;

                    case 2:
                        minX = -2097152;
                        maxX = 2097152;
                        minY = -786432;
                        maxY = 3145728;
                        break;

                    case 3:
                        minX = -2097152;
                        maxX = 2097152;
                        minY = -3145728;
                        maxY = 786432;
                        break;
                }

                if (rx >= minX && rx <= maxX && ry >= minY && ry <= maxY) {
                    actionReady = true;
                    nearestDistance = dx * dx + dy * dy;
                    current = target;
                    // Flag 46 makes string 298 appear once, on the first target found.
                    if (screenState == 0 && isFlagClear(46)) {
                        setFlag(46);
                        currentString = getString(298);
                        screenState = 256;
                    }
                }
            }
        }
    }

    private int drawWrappedText(Graphics graphics, String text, int index, int flags) {
        // Text must wrap to fewer than 256 lines.
        String[] lines = new String[256];
        lineCount = 0;
        int i = 0;
        int textWidth = 0;
        int availWidth = (flags & 4) != 0 ? boxWidth : screenWidth - 8;
        int lastSpace = 0;
        int lineStart = -1;

        lines[0] = "";
        for (i = 0; i < text.length(); i++) {
            char c;
            if ((c = text.charAt(i)) == ' ' || c == '\n') {
                lastSpace = i;
            }

            textWidth += 6;
            // On overflow the line ends at the last space and the word after it carries over. A
            // newline ends the line with nothing carried.
            if (c == '\n' || textWidth - 6 > availWidth - 20) {
                lines[lineCount + 1] = text.substring(lastSpace + 1, i + 1);
                lines[lineCount++] = text.substring(lineStart + 1, lastSpace);
                textWidth = lines[lineCount].length() * 6;
                lineStart = lastSpace;
            } else {
                StringBuffer sb = new StringBuffer();
                int _i = lineCount;
                lines[_i] = sb.append(lines[_i]).append(c).toString();
            }
        }
        lineCount++;

        // Normally 5 lines. Otherwise the count uses an 11 px pitch: screenHeight 320 gives 320 /
        // 3 / 11 = 9.
        linesPerPage = (gameMode != 64 || screenState != 4) && gameMode != 2 ? 5 : frameDelay == 8 || frameDelay == 1 ? screenHeight / 3 / 11 : (boxHeight - 4) / 11;

        int f1 = linesPerPage + offsetX;
        int f2 = Math.min(linesPerPage, lineCount);
        // Three visible lines give 3·12 + 8 = 44.
        panelHeight = f2 * 12 + 8;

        // With 0x20, index is the bottom edge, so the panel grows upward.
        if ((flags & 0x20) != 0) {
            index -= panelHeight - 1;
        }

        if (screenState != 4) {
            drawPanelFrame(graphics, index, panelHeight);
        }

        for (i = offsetX; i < Math.min(f1, lineCount); i++) {
            if ((flags & 4) != 0) {
                drawText(graphics, lines[i], (screenWidth - boxWidth) / 2 + 4, index + 6 + (i - offsetX) * 11);
            } else {
                drawCenteredText(graphics, lines[i], index + 6 + (i - offsetX) * 11);
            }
        }

        // 上下翻页箭头
        if (screenState == 4) {
            if (offsetX > 0) {
                graphics.drawImage(uiImages[27], (screenWidth + boxWidth) / 2 - 10, index + 6, 0);
            }
            if (offsetX < lineCount - linesPerPage) {
                graphics.drawImage(uiImages[26], (screenWidth + boxWidth) / 2 - 10, index + boxHeight - 4 - 8, 0);
            }
        } else {
            if (offsetX > 0) {
                graphics.drawImage(uiImages[27], screenWidth - 12, index + 6, 0);
            }
            if (offsetX < lineCount - linesPerPage) {
                graphics.drawImage(uiImages[26], screenWidth - 12, index + panelHeight - 6 - 8, 0);
            }
        }

        return panelHeight;
    }


    private void drawMenu(Graphics graphics, String[] items, int startY, int style) {
        int count = items.length;
        int maxWidth = 16;

        for (int i = 0; i < count; i++) {
            maxWidth = Math.max(maxWidth, items[i].length() * 6 + 12);
        }

        int menuHeight = count * 12 + 4;

        if (gameMode == 2 || screenState == 128 || screenState == 129) {
            drawPanelFrame(graphics, startY, menuHeight);

            if (selectedIndex >= 0 && selectedIndex < count) {
                graphics.setColor(7718825);
                int highlightWidth = (items[selectedIndex].length() + 1) * 6;
                graphics.fillRect((screenWidth - highlightWidth) / 2, startY + 2 + selectedIndex * 12, highlightWidth, 12);
            }

            for (int j = 0; j < count; j++) {
                drawCenteredText(graphics, items[j], startY + 4 + j * 12);
            }
        } else {
            if ((style & 1) != 0) {
                // translate is cumulative, so the same offset is undone below.
                graphics.translate((screenWidth - maxWidth) / 2, 0);
            } else if ((style & 8) != 0) {
                graphics.translate(screenWidth - maxWidth, 0);
            }

            drawPanel(graphics, startY, maxWidth, menuHeight);

            if (selectedIndex >= 0 && selectedIndex < count) {
                graphics.setColor(7718825);
                graphics.fillRect(2, startY + 2 + selectedIndex * 12, maxWidth - 4, 12);
            }

            for (int k = 0; k < count; k++) {
                drawText(graphics, items[k], 6, startY + 4 + k * 12);
            }

            if ((style & 1) != 0) {
                graphics.translate(-(screenWidth - maxWidth) / 2, 0);
            } else if ((style & 8) != 0) {
                graphics.translate(-screenWidth + maxWidth, 0);
            }
        }
    }

    /**
     * drawPanelFrame draws from x 0 across screenWidth, so the width is swapped in and restored.
     * Position comes from the caller's translate.
     */
    private void drawPanel(Graphics graphics, int y, int width, int height) {
        int originalWidth = screenWidth;
        screenWidth = width;
        drawPanelFrame(graphics, y, height);
        screenWidth = originalWidth;
    }

    private void drawPanelFrame(Graphics graphics, int y, int height) {
        int i;

        for (i = 8; i < screenWidth - 8; i += 4) {
            graphics.drawImage(uiImages[4], i, y, 0);

            for (int j = 8; j < height - 8; j += 8) {
                graphics.drawImage(uiImages[9], i, y + j, 0);
            }

            graphics.drawImage(uiImages[3], i, y + height - 8, 0);
        }

        for (i = 4; i < height - 4; i += 4) {
            graphics.drawImage(uiImages[1], 0, y + i, 0);
            graphics.drawImage(uiImages[2], screenWidth - 8, y + i, 0);
        }

        graphics.drawImage(uiImages[11], 0, y, 0);
        graphics.drawImage(uiImages[12], screenWidth - 8, y, 0);
        graphics.drawImage(uiImages[14], 0, y + height - 4, 0);
        graphics.drawImage(uiImages[13], screenWidth - 8, y + height - 4, 0);
    }

    private void drawCenteredText(Graphics graphics, String text, int y) {
        drawText(graphics, text, (screenWidth - text.length() * 6) / 2, y);
    }

    private void drawText(Graphics graphics, String s, int x, int y) {
        // 保存原始裁剪区域
        int originalClipX = graphics.getClipX();
        int originalClipY = graphics.getClipY();
        int originalClipWidth = graphics.getClipWidth();
        int originalClipHeight = graphics.getClipHeight();

        for (int i = 0; i < s.length(); i++) {     //遍历文本字符
            char t = s.charAt(i);

            // The atlas holds 16 glyphs of 5×10 per row. ASCII counts from 0x20, and codes above
            // 0x80 count from 0xC0, six rows lower. 'A' is index 33: column 1, row 2.
            int startCharCode = t > 0x80 ? 0xC0 : 0x20;
            int charIndex = (t - startCharCode);
            int frameX = charIndex & 0xF;
            int frameY = charIndex >> 4;

            // 从字体图中裁出 5x10 的字符
            graphics.setClip(x, y, 5, 10);
            int drawY = y - frameY * 10;
            if (t > 0x80) {
                drawY -= 60;
            }
            graphics.drawImage(fontImage, x - frameX * 5, drawY, 0);
            x += 6;
        }

        // 恢复原始裁剪区域
        graphics.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
    }

    /**
     * 加载背包
     */
    private Image getInvImage(int ids) throws Exception {
        // Any slot whose id is not among the last 12 loaded is freed first. Because counters
        // starts at all zeros, id 0 is kept until it is overwritten.
        for (int i = 0; i < images.length; i++) {     //卸载不用的
            boolean keep = false;
            for (int j = 0; j < counters.length; j++) {
                if (counters[j] == i) {
                    keep = true;
                }
            }
            if (!keep) {
                images[i] = null;
            }
        }

        if (images[ids] == null) {
            images[ids] = loadImage("/inv", ids, false);
            // counters is a ring of the 12 most recent ids.
            counters[extraCounter++ % counters.length] = ids;
        }
        return images[ids];
    }

    public final void run() {
        try {
            while (animating) {
                System.out.println("run");
                long startTime = System.currentTimeMillis();

                long idleTime = startTime - lastFrameTime;
                // A gap over 5 s between frames pauses play in these states.
                if (idleTime > 5000L && gameMode == 64 && (screenState == 0 || screenState == 4 || screenState == 2)) {
                    pauseGame();
                }
                lastFrameTime = startTime;

                render();
                flushGraphics();
                // Frames are held to at least 40 ms, about 25 per second, in 4 ms sleeps.
                do {
                    Thread.sleep(4L);
                } while (System.currentTimeMillis() - startTime < 40L);
            }
        } catch (Exception e) {
            // Any exception in the loop ends the app.
            SH.exitApp();
        }
    }

    /**
     * Wraps data as a single final stored block (first byte 1: BFINAL=1, BTYPE=00) followed by the
     * big-endian Adler-32 seeded with 1.
     */
    private static byte[] deflateStored(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos;
        (dos = new DataOutputStream(bos)).writeByte(1);

        int length = data.length;
        // Byte-swaps so that writeShort emits LEN little-endian, as deflate requires. 300 = 0x012C
        // is written as 2C 01. This holds only for lengths below 65536.
        length = length << 8 | length >> 8;
        dos.writeShort(length);
        dos.writeShort(~length);
        dos.write(data);
        int sum = (int) updateAdler32(1L, data, 0, data.length);
        dos.writeInt(sum);
        dos.close();
        byte[] compressed = bos.toByteArray();

        return compressed;
    }

    /**
     * The bit cursor is static, so only one inflate may run at a time. The caller must pass the
     * exact decoded size, because output beyond it throws.
     */
    private static byte[] inflate(byte[] compressed, int offset, int uncompressedSize) throws IOException {
        bitCount = 0;
        bitBuf = 0;
        inPos = offset;
        byte[] output = new byte[uncompressedSize];
        int outPos = 0;
        while (true) {
            int bfinal = readBits(compressed, 1);
            int btype = readBits(compressed, 2);
            if (btype == 0) {
                // A stored block starts on the next byte boundary, so the rest of the current byte
                // is dropped. After the two 16-bit reads bitCount is 0 again and inPos is at the
                // raw bytes.
                bitCount = 0;
                int len = readBits(compressed, 16);
                readBits(compressed, 16);    // NLEN
                System.arraycopy(compressed, inPos, output, outPos, len);
                inPos += len;
                outPos += len;
            } else {
                int[] litTable;
                int distTable[];

                if (btype == 2) {
                    int hLit = readBits(compressed, 5) + 257;
                    int hDist = readBits(compressed, 5) + 1;
                    int hCode = readBits(compressed, 4) + 4;
                    byte[] codeLenLengths = new byte[19];
                    for (int i = 0; i < hCode; ++i) {
                        // Code-length codes arrive in codeLengthOrder. Entries past hCode stay 0.
                        codeLenLengths[codeLengthOrder[i]] = (byte) readBits(compressed, 3);
                    }
                    int[] codeLenTable = buildHuffman(codeLenLengths, 18);
                    byte[] lighCLs2 = readCodeLengths(compressed, codeLenTable, hLit);
                    litTable = buildHuffman(lighCLs2, hLit - 1);
                    byte[] distCLs2 = readCodeLengths(compressed, codeLenTable, hDist);
                    distTable = buildHuffman(distCLs2, hDist - 1);
                } else {
                    int i2;
                    byte[] fixedCodes = new byte[288];
                    for (i2 = 0; i2 < 144; ++i2) {
                        fixedCodes[i2] = 8;
                    }
                    for (i2 = 144; i2 < 256; ++i2) {
                        fixedCodes[i2] = 9;
                    }
                    for (i2 = 256; i2 < 280; ++i2) {
                        fixedCodes[i2] = 7;
                    }
                    for (i2 = 280; i2 < 288; ++i2) {
                        fixedCodes[i2] = 8;
                    }


                    litTable = buildHuffman(fixedCodes, 287);

                    byte[] fixedDist = new byte[32];
                    for (i2 = 0; i2 < fixedDist.length; ++i2) {
                        fixedDist[i2] = 5;
                    }
                    distTable = buildHuffman(fixedDist, 31);
                }
                int sym;
                do {
                    if ((sym = decodeSymbol(compressed, litTable)) == 256) {
                        break;
                    }
                    if (sym > 256) {
                        int len, dist;
                        // Symbol 266 becomes index 9: base 13 plus 1 extra bit gives 13 or 14.
                        // Symbol 285 gives 258 with no extra bits.
                        len = lengthBase[sym -= 257];
                        int bits;
                        if ((bits = lengthExtraBits[sym]) > 0) {
                            len += readBits(compressed, bits);
                        }
                        sym = decodeSymbol(compressed, distTable);
                        dist = distBase[sym];
                        if ((bits = distExtraBits[sym]) > 0) {
                            dist += readBits(compressed, bits);
                        }
                        int from = outPos - dist;
                        // 重叠复制：每次复制后已复制区域翻倍
                        for (; dist < len; len -= dist, dist <<= 1) {
                            System.arraycopy(output, from, output, outPos, dist);
                            outPos += dist;
                        }
                        System.arraycopy(output, from, output, outPos, len);
                        outPos += len;
                        continue;
                    }
                    output[outPos++] = (byte) sym;
                } while (true);
            }
            if (bfinal != 0) {
                break;
            }
        }
        return output;
    }

    private static int readBits(byte[] compressed, int bitCount2) {
        int bits;
        // bitCount is the number of bits already used from bitBuf, and 0 means the next read loads
        // a fresh byte. Bits are taken least significant first.
        if (bitCount == 0) {
            bitBuf = compressed[inPos++] & 255;
            bits = bitBuf;
        } else {
            bits = bitBuf >> bitCount;
        }
        for (int i = 8 - bitCount; i < bitCount2; i += 8) {
            bitBuf = compressed[inPos++] & 255;
            bits |= bitBuf << i;
        }
        // With bitCount 5, a 4-bit read takes 3 bits from this byte and 1 from the next, leaving
        // bitCount at 9 & 7 = 1.
        bitCount = bitCount + bitCount2 & 7;
        return bits & (1 << bitCount2) - 1;
    }

    private static int decodeSymbol(byte[] compressed, int[] table) {
        int v = table[0];
        // Leaves are negative, which ends the walk. One bit is consumed per tree level.
        while (v >= 0) {
            if (bitCount == 0) {
                bitBuf = compressed[inPos++] & 255;
            }
            // 位为 0 走高 16 位的子节点，为 1 走低 16 位的子节点
            if ((bitBuf & 1 << bitCount) == 0) {
                v = table[v >> 16];
            } else {
                v = table[v & 0xFFFF];
            }
            bitCount = bitCount + 1 & 7;
        }
        return v & 0xFFFF;
    }

    private static byte[] readCodeLengths(byte[] compressed, int[] codeLenTable, int codeLen) {
        int last = 0;
        byte[] curCLs = new byte[codeLen];
        int codeLenPos = 0;
        while (codeLenPos < codeLen) {
            int sym;
            int repeat = 1;
            // Values 0 to 15 are literal lengths. 16 repeats the previous length 3 to 6 times, 17
            // writes 3 to 10 zeros and 18 writes 11 to 138 zeros. last starts at 0 on every call.
            if ((sym = decodeSymbol(compressed, codeLenTable)) < 16) {
                last = sym;
            } else if (sym == 16) {
                repeat = 3 + readBits(compressed, 2);
            } else {
                if (sym == 17) {
                    repeat = 3 + readBits(compressed, 3);
                } else {
                    repeat = 11 + readBits(compressed, 7);
                }
                last = 0;
            }

            while (repeat-- > 0) {
                curCLs[codeLenPos++] = (byte) last;
            }
        }
        return curCLs;
    }

    private static int[] buildHuffman(byte[] codeLengths, int codeLen) {
        int c;
        int[] histogram = new int[17];
        int codeCount = codeLengths.length;
        for (c = 0; c < codeCount; ++c) {
            int n = codeLengths[c];
            ++histogram[n];
        }
        // Zero-length symbols get no code and must not shift the first code of length 1.
        histogram[0] = 0;
        int[] codes = new int[17];
        int code = 0;
        for (c = 1; c <= 16; ++c) {
            // This is the canonical first code per length. For lengths {2,1,3,3}: length 1 starts
            // at 0, length 2 at 2 and length 3 at 6. That gives the codes 10, 0, 110 and 111.
            codes[c] = code = code + histogram[c - 1] << 1;
        }
        // 节点：高 16 位为 0 分支，低 16 位为 1 分支；叶子最高位置 1
        int[] table = new int[(codeLen << 1) + 16];
        int p = 1;
        for (c = 0; c <= codeLen; ++c) {
            int len = codeLengths[c];
            if (len == 0) continue;
            code = codes[len]++;
            int bp = 0;
            // Codes are walked from their top bit down, since deflate packs Huffman codes most
            // significant bit first.
            for (int bit = len - 1; bit >= 0; --bit) {
                int child;
                if ((code & 1 << bit) == 0) {
                    if ((child = table[bp] >> 16) == 0) {
                        table[bp] |= p << 16;
                        child = p++;
                    }
                } else {
                    if ((child = table[bp] & 0xFFFF) == 0) {
                        table[bp] |= p;
                        child = p++;
                    }
                }
                bp = child;
            }
            // The top bit marks a leaf, which makes the value negative.
            table[bp] = 0x80000000 | c;
        }
        return table;
    }

    // 解压第一个 IDAT 数据，处理后以未压缩方式写回，再生成图片
    private static Image loadPng(InputStream stream) throws Exception {
        System.currentTimeMillis();
        DataInputStream ds = new DataInputStream(stream);
        byte[] bytes = new byte[4096];
        try {
            ds.readFully(bytes);
        } catch (IOException ex) {
        }
        ds.close();
        ds = new DataInputStream(new ByteArrayInputStream(bytes));
        int dataSize = 0;
        dataOffset = 0;
        // Each pass reads a chunk type, its body, its CRC and then the next length. The 8-byte
        // signature goes through the type slot and then the CRC slot, so the first real length is
        // read before IHDR.
        while (true) {
            dataOffset += 4;
            switch (ds.readInt()) {
                case 1229472850:    // IHDR
                    byte[] arr = new byte[13];
                    ds.read(arr);
                    dataOffset += 13;
                    // Width and height come from the low two bytes of their 4-byte big-endian
                    // fields, and byte 8 is the bit depth.
                    imgWidth = (arr[2] << 8) + arr[3];
                    imgHeight = (arr[6] << 8) + arr[7];
                    bitDepth = arr[8];
                    break;
                case -1991225785:    // PNG 文件头
                    break;
                case 1229209940:    // IDAT
                    // Skips the 2-byte zlib header, so dataOffset now points at the raw deflate
                    // data.
                    dataOffset += 2;
                    ds.close();
                    // Row size is one filter byte plus the packed samples, taking one sample per
                    // pixel. Width 10 at depth 4 gives 40 bits, so 5 + 1 = 6. Width 5 at depth 4
                    // gives 20 bits, which rounds up to 3 bytes, so 4.
                    keyMaskD = imgWidth * bitDepth / 8 + 1;
                    if ((imgWidth * bitDepth) % 8 != 0) {
                        keyMaskD += 1;
                    }
                    byte[] arr2 = inflate(bytes, dataOffset, imgHeight * keyMaskD);
                    flipImageBytes(arr2);
                    byte[] heroBuffer = deflateStored(arr2);
                    // The stored block is larger than the compressed data. imgHeight * keyMaskD +
                    // 11 bytes, plus CRC and IEND, must still fit in the 4096-byte buffer, or
                    // arraycopy throws.
                    System.arraycopy(heroBuffer, 0, bytes, dataOffset, heroBuffer.length);
                    // Sets the zlib FLG byte to 1. CMF 0x78 with FLG 1 passes the header check,
                    // because 0x7801 = 31 × 991.
                    bytes[dataOffset - 1] = 1;
                    int keyLen = heroBuffer.length + 2;
                    // The length field sits 10 bytes before the data: 4 length, 4 type and the
                    // 2-byte zlib header. The new length counts that header too.
                    bytes[dataOffset - 2 - 4 - 4] = (byte) (keyLen >> 24);
                    bytes[dataOffset - 2 - 4 - 4 + 1] = (byte) (keyLen >> 16);
                    bytes[dataOffset - 2 - 4 - 4 + 2] = (byte) (keyLen >> 8);
                    bytes[dataOffset - 2 - 4 - 4 + 3] = (byte) (keyLen);
                    // The chunk CRC covers the type and the data but not the length, hence the
                    // start at dataOffset - 6 and the +6 in the size.
                    int wordA = ~(updateCrc32(bytes, dataOffset - 2 - 4, heroBuffer.length + 2 + 4, -1));
                    bytes[dataOffset + heroBuffer.length] = (byte) (wordA >> 24);
                    bytes[dataOffset + heroBuffer.length + 1] = (byte) (wordA >> 16);
                    bytes[dataOffset + heroBuffer.length + 2] = (byte) (wordA >> 8);
                    bytes[dataOffset + heroBuffer.length + 3] = (byte) (wordA);
                    // The closing chunk goes right after the new CRC. Anything left in the buffer
                    // past it is passed to createImage unchanged.
                    System.arraycopy(iendChunk, 0, bytes, (dataOffset + heroBuffer.length) + 4, 12);
                    return Image.createImage(bytes, 0, bytes.length);
                default:
                    // IHDR does not use this: it consumes exactly 13 bytes itself.
                    ds.skip(dataSize);
                    dataOffset += dataSize;
                    break;
            }
            ds.readInt();
            dataOffset += 4;
            // Reached only when the buffer is used up before an IDAT type is seen. It inflates
            // from the offset reached, in the same way as the IDAT case.
            if (ds.available() == 0) {
                ds.close();
                keyMaskD = imgWidth * bitDepth / 8 + 1;
                if ((imgWidth * bitDepth) % 8 != 0) {
                    keyMaskD += 1;
                }
                byte[] arr2 = inflate(bytes, dataOffset, imgHeight * keyMaskD);
                flipImageBytes(arr2);
                byte[] heroBuffer = deflateStored(arr2);
                System.arraycopy(heroBuffer, 0, bytes, dataOffset, heroBuffer.length);
                bytes[dataOffset - 1] = 1;
                int keyLen = heroBuffer.length + 2;
                bytes[dataOffset - 2 - 4 - 4] = (byte) (keyLen >> 24);
                bytes[dataOffset - 2 - 4 - 4 + 1] = (byte) (keyLen >> 16);
                bytes[dataOffset - 2 - 4 - 4 + 2] = (byte) (keyLen >> 8);
                bytes[dataOffset - 2 - 4 - 4 + 3] = (byte) (keyLen);
                int wordA = ~(updateCrc32(bytes, dataOffset - 2 - 4, heroBuffer.length + 2 + 4, -1));
                bytes[dataOffset + heroBuffer.length] = (byte) (wordA >> 24);
                bytes[dataOffset + heroBuffer.length + 1] = (byte) (wordA >> 16);
                bytes[dataOffset + heroBuffer.length + 2] = (byte) (wordA >> 8);
                bytes[dataOffset + heroBuffer.length + 3] = (byte) (wordA);
                System.arraycopy(iendChunk, 0, bytes, (dataOffset + heroBuffer.length) + 4, 12);
                return Image.createImage(bytes, 0, bytes.length);
            }
            dataSize = ds.readInt();
            dataOffset += 4;
        }
    }
}
