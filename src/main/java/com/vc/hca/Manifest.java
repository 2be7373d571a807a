package com.vc.hca;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
	public static final class permission {
		/**
		 * The prefix is the application id com.vc.thonburi, not this class's package com.vc.hca.
		 */
		public static final String C2D_MESSAGE="com.vc.thonburi.permission.C2D_MESSAGE"; 
	}
}
