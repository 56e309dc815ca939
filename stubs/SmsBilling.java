/** Stand-in for the operator's SMS billing, which needs a messaging API that is not served for
 * the emulator: it sends nothing and answers unpaid.
 */
final class SmsBilling {
	static boolean sendActivation() {
		return false;
	}
}
