package ralleren.ncs;

/**
 * Reshapes Arabic-script text (Arabic plus the Persian letters پ چ ژ ک گ ی) into the joined
 * presentation forms (Unicode Arabic Presentation Forms-A and -B), for views that draw the
 * letters one by one. Each letter takes its isolated, final, initial or medial form by whether
 * it joins its neighbours; lam followed by an alef becomes the lam-alef ligature. Harakat are
 * skipped when looking for neighbours. Any other character comes back unchanged.
 */
public class Farsi {

	/** Letter, then its isolated, final, initial and medial forms; 0 where the form does not exist. */
	private static final int[][] FORMS = {
		{0x0621, 0xFE80, 0, 0, 0},
		{0x0622, 0xFE81, 0xFE82, 0, 0},
		{0x0623, 0xFE83, 0xFE84, 0, 0},
		{0x0624, 0xFE85, 0xFE86, 0, 0},
		{0x0625, 0xFE87, 0xFE88, 0, 0},
		{0x0626, 0xFE89, 0xFE8A, 0xFE8B, 0xFE8C},
		{0x0627, 0xFE8D, 0xFE8E, 0, 0},
		{0x0628, 0xFE8F, 0xFE90, 0xFE91, 0xFE92},
		{0x0629, 0xFE93, 0xFE94, 0, 0},
		{0x062A, 0xFE95, 0xFE96, 0xFE97, 0xFE98},
		{0x062B, 0xFE99, 0xFE9A, 0xFE9B, 0xFE9C},
		{0x062C, 0xFE9D, 0xFE9E, 0xFE9F, 0xFEA0},
		{0x062D, 0xFEA1, 0xFEA2, 0xFEA3, 0xFEA4},
		{0x062E, 0xFEA5, 0xFEA6, 0xFEA7, 0xFEA8},
		{0x062F, 0xFEA9, 0xFEAA, 0, 0},
		{0x0630, 0xFEAB, 0xFEAC, 0, 0},
		{0x0631, 0xFEAD, 0xFEAE, 0, 0},
		{0x0632, 0xFEAF, 0xFEB0, 0, 0},
		{0x0633, 0xFEB1, 0xFEB2, 0xFEB3, 0xFEB4},
		{0x0634, 0xFEB5, 0xFEB6, 0xFEB7, 0xFEB8},
		{0x0635, 0xFEB9, 0xFEBA, 0xFEBB, 0xFEBC},
		{0x0636, 0xFEBD, 0xFEBE, 0xFEBF, 0xFEC0},
		{0x0637, 0xFEC1, 0xFEC2, 0xFEC3, 0xFEC4},
		{0x0638, 0xFEC5, 0xFEC6, 0xFEC7, 0xFEC8},
		{0x0639, 0xFEC9, 0xFECA, 0xFECB, 0xFECC},
		{0x063A, 0xFECD, 0xFECE, 0xFECF, 0xFED0},
		{0x0641, 0xFED1, 0xFED2, 0xFED3, 0xFED4},
		{0x0642, 0xFED5, 0xFED6, 0xFED7, 0xFED8},
		{0x0643, 0xFED9, 0xFEDA, 0xFEDB, 0xFEDC},
		{0x0644, 0xFEDD, 0xFEDE, 0xFEDF, 0xFEE0},
		{0x0645, 0xFEE1, 0xFEE2, 0xFEE3, 0xFEE4},
		{0x0646, 0xFEE5, 0xFEE6, 0xFEE7, 0xFEE8},
		{0x0647, 0xFEE9, 0xFEEA, 0xFEEB, 0xFEEC},
		{0x0648, 0xFEED, 0xFEEE, 0, 0},
		{0x0649, 0xFEEF, 0xFEF0, 0xFBE8, 0xFBE9},
		{0x064A, 0xFEF1, 0xFEF2, 0xFEF3, 0xFEF4},
		{0x067E, 0xFB56, 0xFB57, 0xFB58, 0xFB59},
		{0x0686, 0xFB7A, 0xFB7B, 0xFB7C, 0xFB7D},
		{0x0698, 0xFB8A, 0xFB8B, 0, 0},
		{0x06A9, 0xFB8E, 0xFB8F, 0xFB90, 0xFB91},
		{0x06AF, 0xFB92, 0xFB93, 0xFB94, 0xFB95},
		{0x06CC, 0xFBFC, 0xFBFD, 0xFBFE, 0xFBFF},
	};

	/** Alef forms that make a ligature after lam, then the ligature's isolated and final forms. */
	private static final int[][] LAM_ALEF = {
		{0x0622, 0xFEF5, 0xFEF6},
		{0x0623, 0xFEF7, 0xFEF8},
		{0x0625, 0xFEF9, 0xFEFA},
		{0x0627, 0xFEFB, 0xFEFC},
	};

	private static final int ISOLATED = 1, FINAL = 2, INITIAL = 3, MEDIAL = 4;

	public static String Convert(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int[] forms = forms(c);
			if (forms == null) {
				out.append(c);
				continue;
			}
			int[] prev = forms(neighbour(text, i, -1));
			boolean joinsPrev = forms[FINAL] != 0 && prev != null && prev[INITIAL] != 0;

			if (c == 0x0644 && i + 1 < text.length()) {
				int[] ligature = lamAlef(text.charAt(i + 1));
				if (ligature != null) {
					out.append((char) (joinsPrev ? ligature[2] : ligature[1]));
					i++;
					continue;
				}
			}

			int[] next = forms(neighbour(text, i, 1));
			boolean joinsNext = forms[INITIAL] != 0 && next != null && next[FINAL] != 0;

			int form = joinsPrev ? (joinsNext ? MEDIAL : FINAL) : (joinsNext ? INITIAL : ISOLATED);
			out.append((char) forms[form]);
		}
		return out.toString();
	}

	/** Nearest character before (step -1) or after (step 1) index i that is not a haraka; 0 at the ends. */
	private static char neighbour(String text, int i, int step) {
		for (int j = i + step; j >= 0 && j < text.length(); j += step) {
			char c = text.charAt(j);
			if (!((c >= 0x064B && c <= 0x065F) || c == 0x0670))
				return c;
		}
		return 0;
	}

	private static int[] forms(char c) {
		for (int[] row : FORMS)
			if (row[0] == c)
				return row;
		return null;
	}

	private static int[] lamAlef(char c) {
		for (int[] row : LAM_ALEF)
			if (row[0] == c)
				return row;
		return null;
	}
}
