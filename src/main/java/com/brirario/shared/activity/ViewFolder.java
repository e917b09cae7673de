package com.brirario.shared.activity;

public class ViewFolder extends ActivityHeader {
}
