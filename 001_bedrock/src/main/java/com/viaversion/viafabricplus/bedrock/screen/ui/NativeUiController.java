/*
 * Defines what a native UI screen needs from its controller: a title, a root node, control
 * validation before display and before responding, and activation results. Defaults cover the
 * optional parts; for example, dismissing cancels and then closes, and no indexed text or slider
 * inputs are offered.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.List;

public interface NativeUiController {
	String title();

	NativeUiScene.Node root();

	void validateVisibleControls();

	void validateResponseControls(List<NativeUiScene.Node> targets);

	boolean current();

	Activation activate(NativeUiScene.Node target);

	void cancel();

	void failed(RuntimeException error);

enum Activation {
	STAY,
	CLOSE,
	REPLACED
}

interface Inputs {
	int maxLength(int index);

	String text(int index);

	String placeholder(int index);

	boolean setText(int index, String value);

	boolean isSlider(int index);

	void slide(int index, double value);

	void adjust(int index, int delta);
}

	default boolean clearDialog() { return false; }

	default boolean renderHud() { return true; }

	default Activation dismiss() { cancel(); return Activation.CLOSE; }

	default Inputs inputs() { return null; }

	default void refresh() {};
}
