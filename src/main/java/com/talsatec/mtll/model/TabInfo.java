package com.talsatec.mtll.model;

public class TabInfo {
}
