/*
 * Simple XML model for the coordinate response; both elements are optional and other elements are
 * ignored.
 */
package com.caldevan.android_keeptrack.locationFinder;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
class LocationResponse {
    @Element(required = false, name = "lat")
    Double lat;
    @Element(required = false, name = "lon")
    Double lng;
}
