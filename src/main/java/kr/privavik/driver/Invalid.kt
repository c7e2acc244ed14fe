package kr.privavik.driver

import java.io.IOException

// 응답 상태 코드를 담은 요청 실패
class Invalid(val status: Int) : IOException()
