package com.obsatec.reactgrab

import android.net.Uri
import com.obsatec.reactgrab.core.Credit

/** One downloaded clip: its credits, where it was saved, and its download-archive id. */
data class Clip(val credit: Credit, val uri: Uri?, val archiveId: String?)
