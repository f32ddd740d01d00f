package com.it7.toplikers;

// The circle of a locked row, faded
public class LockedTransform extends CircleTransform {

	public LockedTransform() {
		// Half opacity; the inherited key becomes "circle128", so it is cached apart from the full
		// circle.
		alpha = 128;
	}
}
