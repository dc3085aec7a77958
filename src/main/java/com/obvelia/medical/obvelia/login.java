package com.obvelia.medical.obvelia;

public class login extends CommonActivity {
}
