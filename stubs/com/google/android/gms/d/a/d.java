/*
 * Stand-in for Google Play services' text recognizer, which no registry here serves. Its real work,
 * OCR, is done by Debian's tesseract on the luminance plane of each NV21 frame.
 */
package com.google.android.gms.d.a;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class d {

	private com.google.android.gms.d.a_2.b<c> processor;

	/**
	 * The builder: {@code new d.a(context).a()}.
	 */
	public static class a {

		public a(Context context) {

		}

		public d a() {

			return new d();
		}
	}

	/**
	 * Sets the processor that receives each frame's text blocks.
	 */
	public void a(com.google.android.gms.d.a_2.b<c> processor) {

		this.processor = processor;
	}

	/**
	 * Whether the recognizer can work here: whether the tesseract program can be run.
	 */
	public boolean b() {

		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
			if (new File(dir, "tesseract").canExecute()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recognizes the text of an NV21 frame and hands its blocks to the processor.
	 */
	public void receiveFrame(byte[] nv21, int width, int height) {

		List<c> blocks;
		try {
			blocks = recognize(nv21, width, height);
		} catch (IOException e) {
			throw new IllegalStateException("tesseract failed", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
		SparseArray<c> items = new SparseArray<>();
		for (int i = 0; i < blocks.size(); i++) {
			items.append(i, blocks.get(i));
		}
		if (processor != null) {
			processor.a(new com.google.android.gms.d.a_2.a<>(items));
		}
	}

	/**
	 * Releases the processor.
	 */
	public void release() {

		if (processor != null) {
			processor.a();
		}
	}

	/**
	 * Runs tesseract on the frame's luminance plane as a grey PGM image and reads its TSV output:
	 * level, page, block, paragraph, line, word, left, top, width, height, confidence, text.
	 */
	private static List<c> recognize(byte[] nv21, int width, int height) throws IOException, InterruptedException {

		File image = File.createTempFile("frame", ".pgm");
		try {
			try (OutputStream out = new FileOutputStream(image)) {
				out.write(("P5\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
				out.write(nv21, 0, width * height);
			}
			Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout", "tsv")
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			List<c> blocks = new ArrayList<>();
			c block = null;
			b line = null;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				String row;
				while ((row = reader.readLine()) != null) {
					String[] field = row.split("\t", -1);
					if (field.length < 12 || !field[0].matches("\\d+")) {
						continue;
					}
					int left = Integer.parseInt(field[6]);
					int top = Integer.parseInt(field[7]);
					Rect box = new Rect(left, top, left + Integer.parseInt(field[8]), top + Integer.parseInt(field[9]));
					switch (Integer.parseInt(field[0])) {
						case 2:
							block = new c(box);
							blocks.add(block);
							break;
						case 4:
							line = new b(box);
							if (block != null) {
								block.lines.add(line);
							}
							break;
						case 5:
							if (line != null && !field[11].trim().isEmpty()) {
								line.words.add(field[11].trim());
							}
							break;
						default:
					}
				}
			}
			if (process.waitFor() != 0) {
				throw new IOException("tesseract exited with " + process.exitValue());
			}
			List<c> found = new ArrayList<>();
			for (c each : blocks) {
				each.lines.removeIf(l -> l.words.isEmpty());
				if (!each.lines.isEmpty()) {
					found.add(each);
				}
			}
			return found;
		} finally {
			image.delete();
		}
	}
}
