package com.fenbetia.wps.fixes;

/* package */ class LocationSnapshot$1 {
}
