package com.brirario.shared.activity;

public class VideoPlayer extends ActivityHeader {
}
