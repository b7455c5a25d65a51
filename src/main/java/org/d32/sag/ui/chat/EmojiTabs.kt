package org.d32.sag.ui.chat
