package kr.privavik.driver

data class Appliance(val name: String, val group: String, val path: String)
