/*
 * Gives Gson the generic List<MosqueSummary> type, which subclassing TypeToken keeps at runtime.
 */
package dev.cyvinex.salahtime.data

import com.google.gson.reflect.TypeToken

internal class MosqueSummaryListType : TypeToken<List<MosqueSummary>>()
