package de.sysarix.lerninsel;

/** Application resource IDs. */
public final class R {
	private R() {}

	public static final class drawable {
		private drawable() {}
		public static int ic_launcher = 2131165298;
	}

	public static final class style {
		private style() {}
		public static int AppTheme = 2131558405;
	}
}
