package com.obvelia.medical.obvelia;

public class MainActivity extends CommonActivity {
}
