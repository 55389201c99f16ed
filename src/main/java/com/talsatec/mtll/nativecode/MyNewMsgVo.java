package com.talsatec.mtll.nativecode;

public class MyNewMsgVo {
}
