package com.fenlerel.msdict.registration;
