// Stand-in for the Mintegral network SDK (can't be had here): the type the rewarded handler takes its listener as.
package com.mbridge.msdk.video.bt.module.orglistener

interface g
