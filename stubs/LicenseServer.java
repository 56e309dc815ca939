/** Stand-in for the licence server that checks activation codes: it always refuses.
 */
final class LicenseServer {
	static boolean check(String code) {
		return false;
	}
}
