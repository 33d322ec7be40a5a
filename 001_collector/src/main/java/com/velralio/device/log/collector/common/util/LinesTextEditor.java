/*
 * Edits a private copy of some lines through a cursor: find moves it to the next line that wholly
 * matches a regex, replace rewrites matches inside that line, and toString rejoins the lines with
 * the platform separator.
 */
package com.velralio.device.log.collector.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 行単位のテキスト編集(現在行の次から正規表現に一致する行を探し、その行を置換する)
 */
public class LinesTextEditor {
	private final List<String> lines;
	private int current = -1;

	public LinesTextEditor(List<String> lines) {
		this.lines = new ArrayList<>(lines);
	}

	/**
	 * 現在行より後で正規表現に一致する最初の行を現在行にする
	 * @throws NoSuchElementException 一致する行がない場合
	 */
	public LinesTextEditor find(String regex) {
		// Starting at current + 1 makes a repeated find with the same regex reach the next match;
		// when none is left the cursor stays where it was.
		for (int i = current + 1; i < lines.size(); i++) {
			if (lines.get(i).matches(regex)) {
				current = i;
				return this;
			}
		}
		throw new NoSuchElementException("no line matches " + regex);
	}

	/**
	 * 現在行の正規表現に一致する部分を置換する
	 * @throws NoSuchElementException 現在行がない場合
	 */
	public LinesTextEditor replace(String regex, String replacement) {
		if (current < 0) {
			throw new NoSuchElementException("no current line");
		}
		lines.set(current, lines.get(current).replaceAll(regex, replacement));
		return this;
	}

	@Override
	public String toString() {
		return String.join(System.lineSeparator(), lines);
	}
}
