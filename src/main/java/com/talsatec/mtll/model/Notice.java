package com.talsatec.mtll.model;

public class Notice {
}
