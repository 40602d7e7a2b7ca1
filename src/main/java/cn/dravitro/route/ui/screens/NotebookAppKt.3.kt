package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cn.dravitro.route.ui.components.ActionButton
import cn.dravitro.route.ui.theme.muted

// Draws a labelled stepper row with minus and plus buttons.
@Composable private fun Stepper(label:String,value:String,less:Boolean,more:Boolean,enabled:Boolean,minus:()->Unit,plus:()->Unit){Column(verticalArrangement=Arrangement.spacedBy(8.dp)){Text(label,color=muted,style=MaterialTheme.typography.bodyMedium);Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.CenterVertically){ActionButton("−",Modifier.widthIn(min=48.dp).semantics{contentDescription="减少$label"},enabled=less&&enabled,onClick=minus);Text(value,Modifier.weight(1f),style=MaterialTheme.typography.titleLarge);ActionButton("＋",Modifier.widthIn(min=48.dp).semantics{contentDescription="增加$label"},enabled=more&&enabled,onClick=plus)}}}
