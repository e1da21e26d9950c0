package com.renratia.tracking

/** Marks an activity whose time on screen AnalyticsSessionTracker counts as part of a session. */
interface SessionTrackedActivity
