/*
 * Declares an empty final class with no fields or methods.
 */
package com.ralnoto.simplevpn.service;

public final /* synthetic */ class CustomFirebaseMessagingService$$ExternalSyntheticApiModelOutline4 {
}
