package com.Company.ProductName;

// Wrapper for the AndroidManifest.xml properties
public final class Manifest {
	public static final class permission {
			/**
			 * Permission checks compare this exact string, so it must match the manifest.
			 */
			public static final String C2D_MESSAGE = "com.examplestudio.sampleapp.permission.C2D_MESSAGE";
    };
}
