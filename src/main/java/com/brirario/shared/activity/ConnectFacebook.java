package com.brirario.shared.activity;

public class ConnectFacebook extends ActivityHeader {
}
