package com.soldevo.locale.api;

public final class R {
		public static final class string {
				public static final int soldevo_locale_breadcrumb_format = 0x7f080000;
				public static final int soldevo_locale_breadcrumb_separator = 0x7f080001;
		}
}
