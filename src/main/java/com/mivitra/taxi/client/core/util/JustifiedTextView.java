/*
 * Draws a fixed-style text (14sp, black) justified to the view's width. onMeasure breaks the text
 * into lines for the current width and sizes the view from the line count. onDraw then spreads the
 * words of each stored line across that width. setText forces a new measure, so the lines are
 * rebuilt before the next draw.
 */
package com.mivitra.taxi.client.core.util;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a text with both edges aligned: the words of each full line are spread over the width;
 * the last line of a paragraph stays left-aligned.
 */
public class JustifiedTextView extends View {

	private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
	private String text = "";
	private final List<String[]> lines = new ArrayList<>();
	/**
	 * Runs parallel to lines: entry i tells whether line i ends a paragraph and so keeps normal
	 * spacing.
	 */
	private final List<Boolean> lastOfParagraph = new ArrayList<>();

	public JustifiedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics()));
		paint.setColor(0xff000000);
	}

	public void setText(String text) {
		this.text = text != null ? text : "";
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		breakLines(width - getPaddingLeft() - getPaddingRight());
		// Height is one font spacing per line plus padding. For example, 3 lines at 19px spacing
		// with no padding give 57.
		int height = getPaddingTop() + getPaddingBottom() + Math.round(lines.size() * lineHeight());
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	private float lineHeight() {
		return paint.getFontSpacing();
	}

	private void breakLines(int width) {
		lines.clear();
		lastOfParagraph.clear();
		float space = paint.measureText(" ");
		// split drops trailing empty strings, so trailing newlines add no lines. A blank paragraph
		// in the middle splits into one empty word and draws as an empty line.
		for (String paragraph : text.split("\n")) {
			String[] words = paragraph.trim().split("\\s+");
			List<String> line = new ArrayList<>();
			float lineWidth = 0;
			for (String word : words) {
				float w = paint.measureText(word);
				// A word wider than the whole line is still placed, alone on its line, because a
				// break happens only when the line already holds a word.
				if (!line.isEmpty() && lineWidth + space + w > width) {
					lines.add(line.toArray(new String[0]));
					lastOfParagraph.add(false);
					line.clear();
					lineWidth = 0;
				}
				lineWidth += (line.isEmpty() ? 0 : space) + w;
				line.add(word);
			}
			lines.add(line.toArray(new String[0]));
			lastOfParagraph.add(true);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		float space = paint.measureText(" ");
		float y = getPaddingTop() - paint.ascent();
		for (int i = 0; i < lines.size(); i++) {
			String[] words = lines.get(i);
			float gap = space;
			if (!lastOfParagraph.get(i) && words.length > 1) {
				float wordsWidth = 0;
				for (String word : words)
					wordsWidth += paint.measureText(word);
				// The spare width is shared equally between the gaps. With a width of 300, words
				// totalling 240 and 4 words, each gap is 20.
				gap = (width - wordsWidth) / (words.length - 1);
			}
			float x = getPaddingLeft();
			for (String word : words) {
				canvas.drawText(word, x, y, paint);
				x += paint.measureText(word) + gap;
			}
			y += lineHeight();
		}
	}
}
