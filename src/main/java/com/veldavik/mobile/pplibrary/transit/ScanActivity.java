package com.veldavik.mobile.pplibrary.transit;

class ScanActivity
{
}
