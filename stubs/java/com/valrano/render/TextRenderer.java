// Stand-in for the in-house ad SDK's text renderer: keeps the ad's text.
package com.valrano.render;

public class TextRenderer {
	private String text;

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
