/* Stand-in for the InMobi SDK's error codes (the one the stand-in gives). */
package com.inmobi.monetization;

public enum IMErrorCode {
	NO_FILL
}
