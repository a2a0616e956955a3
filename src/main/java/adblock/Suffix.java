/*
 * Maps a filter option name to the Suffix constant that a rule checks. Negations that mean another
 * option are folded into it: "~first-party" and "~1p" give THIRD_PARTY, while "~third-party" has
 * its own constant. The comparison is exact and case-sensitive, so "Domain" gives UNKNOWN.
 */
package adblock;

/**
 * The filter options that put a condition on the page, the hosts or the port of a request.
 * UNKNOWN stands for every other option, which no request passes.
 */
public enum Suffix {
	DOMAIN, DENYALLOW, NOT_THIRD_PARTY, FIRST_PARTY, THIRD_PARTY, STRICT1P, STRICT3P, PORT, NOT_PORT,
	FRAME, NOT_FRAME, UNKNOWN;

	public static Suffix getSuffix(String option) {
		switch (option) {
			case "domain":
				return DOMAIN;
			case "denyallow":
				return DENYALLOW;
			case "~third-party":
			case "~3p":
				return NOT_THIRD_PARTY;
			case "first-party":
			case "1p":
				return FIRST_PARTY;
			case "third-party":
			case "3p":
			case "~first-party":
			case "~1p":
				return THIRD_PARTY;
			case "strict1p":
				return STRICT1P;
			case "strict3p":
				return STRICT3P;
			case "port":
				return PORT;
			case "~port":
				return NOT_PORT;
			case "subdocument":
			case "frame":
				return FRAME;
			case "~subdocument":
			case "~frame":
				return NOT_FRAME;
			default:
				return UNKNOWN;
		}
	}
}
