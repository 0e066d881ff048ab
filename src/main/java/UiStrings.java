/** The user-facing texts of the reader. */
final class UiStrings {
	static final String pinTitle = "PIN";
	static final String pinRetry = "Wrong PIN, try again";
	static final String saved = "Saved";
	static final String notFound = "Not found";
	static final String valueRequired = "A value is required";
	static final String valueOutOfRange = "Value out of range";
	static final String lockHint = "Keys locked, press 1 2 3";
	static final String pressKeyPrompt = "Press the key to bind";
	/**
	 * The key binding test finds "cannot be bound" on the line shown after Up is pressed while
	 * binding.
	 */
	static final String keyNotAllowed = "This key cannot be bound";
	/**
	 * The key code follows: pressing 7 shows "Key code: 55".
	 */
	static final String keyCodeLabel = "Key code: ";
	static final String exitHint = "# leaves";
	static final String toolKeyPrompt = "Press a key to see its code";
	static final String codeLabel = "Code ";
	/**
	 * Title of the TextBox that asks for the idle time.
	 */
	static final String idleTimeTitle = "Idle time (minutes)";
	/**
	 * The three backlight texts appear as canvas messages; the test sees off and then on as
	 * backlight reaches 2.
	 */
	static final String backlightNormal = "Backlight normal";
	static final String backlightOn = "Backlight on";
	static final String backlightOff = "Backlight off";
	/**
	 * Followed by the position and the text length, as in "Position: p/5722".
	 */
	static final String positionLabel = "Position: ";
	static final String sectionLabel = "Section: ";
	static final String totalLabel = "Total: ";
	static final String keySelect = "Fire";
	static final String keySelectLast = "Right";
	static final String keyUp = "Up";
	static final String keyBack = "Left";
	static final String keyDown = "Down";
	static final String verbLineUp = "Line up";
	static final String verbLineDown = "Line down";
	static final String verbPageUp = "Page up";
	static final String verbPageDown = "Page down";
	static final String verbSelect = "Menu";
	static final String verbSelectLast = "Last menu";
	static final String verbCloseMenu = "Close menu";
}
