import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MainCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
	public String message = "";
	public GameObject anchor;
	public int[] actionQueue;
	public int inventoryCount;
	public Image backImage;
	public int tick;
	public int alpha;
	public int clickY;
	private static boolean timerRunning;
	private static long alertTime;
	public int state;
	public int stateStep;
	public static int gameMode;
	public int offsetX;
	public int keyMask;
	public static int imgHeight;
	public static int bitDepth;
	public static int keyMaskD;
	public static int[] crcTable;
	private static int crcValue;

	static {
		crcTable = new int[256];
	}
	public static final byte[] iendChunk;
	public static byte[] pngBuffer;
	public boolean soundOn;
	public InputStream audioStream;
	public Player audioPlayer;
	public int fadeLevel;
	public int savedState;
	public int fadeTarget;
	public long audioStartTime;

	// Mirrors each row of packed pixel data horizontally, according to the bit depth.
	private static void flipImageBytes(byte[] bs) {
		for (int row = 0; row < imgHeight; ++row) {
			// The first byte of each row never moves. With keyMaskD 6 the pairs are 1↔5 and 2↔4,
			// and byte 3 pairs with itself.
			for (int col = 1; col < keyMaskD / 2 + 1; ++col) {
				int left = row * keyMaskD + col;
				int right = row * keyMaskD + (keyMaskD - col);

				byte leftByte = bs[left];
				byte rightByte = bs[right];

				switch (bitDepth) {
					case 8:
						bs[right] = leftByte;
						bs[left] = rightByte;
						break;
					case 4:
						bs[left] = (byte) ((rightByte & 15) << 4 | (rightByte & 240) >> 4);
						bs[right] = (byte) ((leftByte & 15) << 4 | (leftByte & 240) >> 4);
						break;
					case 2:
						bs[left] = (byte) (rightByte << 6 | rightByte >> 2 & 255 | rightByte >> 4 & 255 | rightByte >> 6);
						bs[right] = (byte) (leftByte << 6 | leftByte >> 2 & 255 | leftByte >> 4 & 255 | leftByte >> 6);
						break;
				}
			}
		}
	}

	private static long updateAdler32(long adler, byte[] b, int offset, int len) {
		if (b == null) {
			return 1L;
		} else {
			long s1 = adler & 65535L;
			long s2 = (adler >> 16) & 65535L;

			while (len > 0) {
				// 5552 bytes is the most that can be summed before reducing by 65521, the largest
				// prime below 65536.
				int blockLen = len < 5552 ? len : 5552;
				len -= blockLen;

				int k;

				while (blockLen >= 16) {
					for (k = 0; k < 16; ++k) {
						s1 += b[offset++] & 255;
						s2 += s1;
					}

					blockLen -= 16;
				}

				if (blockLen != 0) {
					do {
						s1 += b[offset++] & 255;
						s2 += s1;
					} while (--blockLen != 0);
				}

				s1 %= 65521L;
				s2 %= 65521L;
			}

			return s2 << 16 | s1;
		}
	}

	private static int updateCrc32(byte[] b, int start, int len, int crc) {
		int idx = start;
		crcValue = crc;

		do {
			// The caller passes -1 and inverts the result, as PNG chunk CRCs require. crcTable
			// must hold the CRC-32 table first.
			if (len-- == 0) {
				return crcValue;
			}

			crcValue = crcTable[(crcValue ^ b[idx++]) & 255] ^ crcValue >>> 8;
		} while (true);
	}

	private static Image[] loadImageSet(String fileName) throws Exception {
		DataInputStream dis = new DataInputStream(fileName.getClass().getResourceAsStream("/m" + fileName));
		int imageCount = dis.read();
		dis.close();
		Image[] result = new Image[imageCount];

		for (int i = 0; i < imageCount; ++i) {
			result[i] = loadImage(fileName, i, false);
		}

		return result;
	}

	// Rebuilds a PNG in pngBuffer from the "/m/h" header template and the stored image data.
	public static Image loadImage(String name, int imageIndex, boolean isPng) throws Exception {
		// The "/m/h" template's first 244 bytes are the fixed PNG header, so it is reloaded
		// whenever the buffer was released. An image fits only if 254 + chunkSize + 16 <= 4852,
		// i.e. chunkSize <= 4582.
		if (pngBuffer == null) {
			pngBuffer = new byte[4852];
			DataInputStream dis = new DataInputStream(name.getClass().getResourceAsStream("/m/h"));
			dis.readFully(pngBuffer, 0, 244);
			dis.close();
		}

		DataInputStream dis = new DataInputStream(name.getClass().getResourceAsStream("/m" + name));

		int imageCount;
		int chunkSize;
		int i;

		// Resource layout: a count byte, one short length per image, then each image as two size
		// bytes plus its data. Earlier entries are skipped whole; an index past the count returns
		// null.
		int[] imageLengths = new int[imageCount = dis.read()];

		for (i = 0; i < imageCount; ++i) {
			imageLengths[i] = dis.readShort();
		}

		for (i = 0; i < imageCount; ++i) {
			chunkSize = imageLengths[i];
			if (i < imageIndex) {
				dis.skip((long) (chunkSize + 2));
				continue;
			}

			// These are the low bytes of the IHDR width and height. The IHDR CRC then covers bytes
			// 12..28, its type and 13 data bytes, and is written at 29..32.
			pngBuffer[19] = dis.readByte();
			pngBuffer[23] = dis.readByte();
			int crc = ~updateCrc32(pngBuffer, 12, 17, -1);
			pngBuffer[29] = (byte) (crc >> 24);
			pngBuffer[30] = (byte) (crc >> 16);
			pngBuffer[31] = (byte) (crc >> 8);
			pngBuffer[32] = (byte) crc;
			// Only the low two bytes of the IDAT length are written. The length counts the two
			// zlib header bytes, so chunkSize 1000 gives 1002, its CRC goes at 1254..1257, IEND at
			// 1258..1269, and the image is 1270 bytes.
			pngBuffer[246] = (byte) ((chunkSize + 2) >> 8);
			pngBuffer[247] = (byte) (chunkSize + 2);
			pngBuffer[248] = 73;
			pngBuffer[249] = 68;
			pngBuffer[250] = 65;
			pngBuffer[251] = 84;
			pngBuffer[252] = 120;
			pngBuffer[253] = 94;
			dis.readFully(pngBuffer, 254, chunkSize);
			System.arraycopy(iendChunk, 0, pngBuffer, 254 + chunkSize + 4, 12);
			crc = ~updateCrc32(pngBuffer, 248, chunkSize + 2 + 4, -1);
			pngBuffer[254 + chunkSize] = (byte) (crc >> 24);
			pngBuffer[254 + chunkSize + 1] = (byte) (crc >> 16);
			pngBuffer[254 + chunkSize + 2] = (byte) (crc >> 8);
			pngBuffer[254 + chunkSize + 3] = (byte) crc;
			dis.close();
			if (gameMode == 32) {
				reset();
			}

			if (isPng) {
				return loadPng(new ByteArrayInputStream(pngBuffer));
			} else {
				// Releasing the buffer here means the next load reads the header template again.
				Image result = Image.createImage(pngBuffer, 0, 254 + chunkSize + 4 + 12);
				pngBuffer = null;
				System.gc();
				return result;
			}
		}

		return null;
	}

	private void playMidi(int mode) {
		if (soundOn) {
			try {
				stopMidi();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (mode == 0) {
				audioStream = this.getClass().getResourceAsStream("/m/sound1.mid");
			}

			try {
				audioPlayer = Manager.createPlayer(audioStream, "audio/midi");
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// A loop count of -1 repeats the music without end.
				if (mode == 0) {
					audioPlayer.setLoopCount(-1);
				} else {
					audioPlayer.setLoopCount(1);
				}

				audioPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private void stopMidi() {
		try {
			audioPlayer.stop();

			try {
				audioPlayer.deallocate();
			} catch (Exception e) {
				e.printStackTrace();
			}

			audioPlayer = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void hideNotify() {
		pauseGame();
	}

	private void saveState() {
		fadeLevel = offsetX;
		savedState = state;
		fadeTarget = stateStep;
		if (timerRunning) {
			audioStartTime = System.currentTimeMillis() - alertTime;
		}
	}

	public final void pauseGame() {
		if (soundOn) {
			stopMidi();
		}

		// The previous values are saved before being overwritten, and only once, because states
		// 128 and 133 are excluded.
		if (gameMode == 64 && state != 133 && state != 128) {
			saveState();
			offsetX = 0;
			state = 128;
			keyMask = 0;
			stateStep = 0;
		}
	}

	public final void resumeMusic() {
		if (soundOn && gameMode == 2) {
			playMidi(0);
		}
	}

}
