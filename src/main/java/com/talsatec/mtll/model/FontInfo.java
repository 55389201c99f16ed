package com.talsatec.mtll.model;

public class FontInfo {
}
