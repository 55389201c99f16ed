package com.talsatec.mtll.bean;

public class ScreenParams {
}
