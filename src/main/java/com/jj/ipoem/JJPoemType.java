/*
 * Enumerates eight fixed constants, named for poem list and search modes.
 */
package com.jj.ipoem;

public enum JJPoemType{
	EMain,
	EPoemUn,
	EPoemMy,
	EPoemMyShare,
	EPoemGoodMost,
	EPomeBadMost,
	EPoemShareMost,
	ESearch,
}
