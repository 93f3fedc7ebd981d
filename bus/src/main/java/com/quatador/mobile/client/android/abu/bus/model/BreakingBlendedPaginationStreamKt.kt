/*
 * Wraps a blended-stream Pagination three layers deep, in BreakingBlendedPaginationStream, then
 * BreakingBlendedStream, then BreakingPagination, keeping the same object.
 */
@file:JvmName("BreakingBlendedPaginationStreamKt")

package com.quatador.mobile.client.android.abu.bus.model

fun BreakingNews.BreakingNewsData.BlendedStream.Pagination.toBreakingPagination() =
    BreakingPagination(
        BreakingBlendedStream(
            BreakingBlendedPaginationStream(
                this
            )
        )
    )
