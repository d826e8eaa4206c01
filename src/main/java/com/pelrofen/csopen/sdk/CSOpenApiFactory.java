/*
 * Builds the CSOpenAPI for an app key and user, always as a CSOpenApiV1.
 */
package com.pelrofen.csopen.sdk;

import android.content.Context;

public final class CSOpenApiFactory {
	private CSOpenApiFactory() {
	}

	public static CSOpenAPI createCSOpenApi(Context context, String appKey, String userId) {
		return new CSOpenApiV1(context, appKey, userId);
	}
}
