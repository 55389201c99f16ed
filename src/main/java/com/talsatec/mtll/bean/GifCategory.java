package com.talsatec.mtll.bean;

public class GifCategory {
}
