package cn.dravitro.route.ui.screens
