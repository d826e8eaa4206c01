package com.alvizo.support;

public final class R {
	private R(){
	}
	
	public static final class id {
		public static final int animationChangedListener;
		public static final int floatTextChangedListener;
		public static final int image_matrix_animator;
		public static final int image_matrix_skip_animation;

		private id(){
		}

		static {
			animationChangedListener = 0x7f080063;
			floatTextChangedListener = 0x7f080116;
			image_matrix_animator = 0x7f08013a;
			image_matrix_skip_animation = 0x7f08013b;
		}
	}
	
	public static final class anim {
		public static final int rotator = 0x7f010024;
		private anim() {
		}
	}
}
