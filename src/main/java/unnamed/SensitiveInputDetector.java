/*
 * Decides whether a view holds sensitive input. Anything that is not a TextView is never
 * sensitive. For a TextView, its input type is checked for password, person name, postal address,
 * phone and email settings, and its text is checked for a valid card number or an email address.
 * The checks run in a fixed order and stop at the first match.
 */
package unnamed;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

public class SensitiveInputDetector {
	public static boolean isSensitiveInput(View view) {
		if (!(view instanceof TextView)) {
			return false;
		}
		TextView textView = (TextView) view;

		return isPasswordInput(textView) || isCardNumber(textView) || isPersonNameInput(textView) ||
				isPostalAddressInput(textView) || isPhoneInput(textView) || isEmailInput(textView);
	}

	private static boolean isEmailInput(TextView view) {
    // The class and variation bits of the input type are compared to a text email field.
    // Otherwise the text is tested against the email pattern.
    if (isTextVariation(view, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) {
      return true;
    }
		String text = ViewText.getText(view);
		if (text == null || text.length() == 0) {
			return false;
		}
		return Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}

	private static boolean isPasswordInput(TextView view) {
		// A numeric field with the password variation counts as well. So does any field whose text
		// is masked by a PasswordTransformationMethod, whatever its input type.
		if (isTextVariation(view, InputType.TYPE_TEXT_VARIATION_PASSWORD)
				|| isTextVariation(view, InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
				|| (view.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION))
						== (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)) {
			return true;
		}

		return view.getTransformationMethod() instanceof PasswordTransformationMethod;
	}

	// Luhn checksum over a 12 to 19 digit number
	private static boolean isCardNumber(TextView view) {
		// Whitespace is removed first, so "4111 1111 1111 1111" is read as 16 digits.
		String cardNumber = ViewText.getText(view).replaceAll("\\s", "");

		if (cardNumber.length() < 12 || cardNumber.length() > 19) {
			return false;
		}

		int sum = 0;
		int digit;
		boolean second = false;
		for (int i = cardNumber.length() - 1; i >= 0; i--) {
			digit = cardNumber.charAt(i);

			if (digit < '0' || digit > '9') {
				return false;
			}

			digit -= '0';

			if (second) {
				digit *= 2;
				if (digit > 9) {
					// When a doubled digit exceeds 9, its two digits are added together, so 7
					// gives 14 and then 5. For 4111111111111111, the undoubled ones add up to 8,
					// the seven doubled ones to 14 and the doubled 4 to 8; 30 % 10 == 0, so it
					// passes.
					digit = (digit % 10) + 1;
				}
			}

			sum += digit;
			second = !second;
		}

		return (sum % 10) == 0;
	}

	private static boolean isPersonNameInput(TextView view) {
		return isTextVariation(view, InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
	}

	private static boolean isPhoneInput(TextView view) {
		// Only an input type exactly equal to the phone class matches; any variation or flag bits
		// make this false.
		return view.getInputType() == InputType.TYPE_CLASS_PHONE;
	}

	private static boolean isPostalAddressInput(TextView view) {
		return isTextVariation(view, InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
	}

	private static boolean isTextVariation(TextView view, int variation) {
		// Masking keeps only the class and variation bits, so flags such as multi-line do not stop
		// a match.
		return (view.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION))
				== (InputType.TYPE_CLASS_TEXT | variation);
	}
}
