package de.sysarix.lerninsel;

public final class R {

	/**
	 * Children can't instantiate.
	 */
	private R() {
	}

	/**
	 * Static class containing accessors to resources from the <code>drawable</code> folders.
	 */
	public static final class drawable {

		/**
		 * Children can't instantiate.
		 */
		private drawable() {
		}

		public static int ic_launcher = 2131165298;

	}

	public static final class style {

		/**
		 * Children can't instantiate.
		 */
		private style() {
		}

		public static int AppTheme = 2131558405;

	}

	public static final class xml {

		/**
		 * Children can't instantiate.
		 */
		private xml() {
		}

		public static int update_paths = 2131689472;

	}

}
