package kr.privavik.driver

// 한 지점의 품목과 수량
data class Line(val site: Int, val item: Product, val qty: Int)
