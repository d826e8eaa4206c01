package com.vallaria.mobile.ui;

import java.net.URI;

/**
 * A state that holds photos; removePhoto drops the photo at uri.
 */
public interface IPhotoState
{
	public void removePhoto(URI uri);
}
