package com.google.ads;

/**
 * Stand-in for the ad service's AdRequest: a generic request for one banner. The app builds it
 * with no targeting, so it carries nothing.
 */
public class AdRequest {
}
