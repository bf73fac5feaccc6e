/*
 * Renders a generic tap-to-open selector: a gradient header row with a fixed "Gender" label, the
 * current selection and an arrow icon, plus a DropdownMenu listing every item. Whether the menu is
 * open is kept locally, but the selection itself belongs to the caller. Choosing an item only
 * reports it through onItemSelected, so the header text changes only when the caller passes that
 * value back as selected.
 */
package com.example.oriondating.components.reusables

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun <T> CustomDropdown(
    items: List<T>,
    selected: T?,
    onItemSelected: (T) -> Unit,
    modifier: Modifier = Modifier, // outer Box modifier
    dropdownModifier: Modifier = Modifier.fillMaxWidth(),
    textModifier: Modifier = Modifier,
    textStyle: TextStyle = TextStyle(fontSize = 16.sp),
    backgroundColor: Color = Color.White,
    menuBackground: Color = Color.Transparent,
    itemTextColor: Color = Color.White,
    expanded: Boolean = false
) {
    // expanded only seeds the state on first composition; because remember has no key, later
    // changes to the parameter are ignored.
    val isExpanded = remember { mutableStateOf(expanded) }

    // The Box holds both the header and the menu, so the DropdownMenu is placed relative to the
    // header.
    Box(modifier = modifier) {
        // Tapping the row flips the state, so one tap opens the menu and the next closes it.
        Row (
            modifier = Modifier
                .fillMaxWidth()
                .background(brush = Brush.horizontalGradient(colors = listOf(Color.Green, Color.Blue)),
                    shape = RoundedCornerShape(10.dp))
                .clickable { isExpanded.value = !isExpanded.value },
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // This label stays the same whatever T is.
                Text(text = "Gender",
                    color = Color.White,
                    fontSize = 20.sp
                )
                Spacer(modifier = Modifier.height(10.dp))
                // A null selection shows the placeholder; otherwise toString is used, so an enum
                // value shows its constant name.
                Text(
                    text = selected?.toString() ?: "Select an item",
                    color = itemTextColor,
                    style = textStyle
                )
            }

            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = "Dropdown Icon",
                modifier = Modifier.size(24.dp),
                tint = Color.White
            )


        }

        // A tap outside the menu or a back press calls onDismissRequest, which closes the menu
        // without choosing anything.
        DropdownMenu(
            expanded = isExpanded.value,
            onDismissRequest = { isExpanded.value = false },
            modifier = dropdownModifier.fillMaxWidth()
        ) {
            // With an empty list, the header still opens a menu, but the menu has no entries.
            // onClick reports the item first and then closes the menu.
            items.forEach { item ->
                DropdownMenuItem(
                    text = { Text(
                        text = item.toString(),
                        modifier = Modifier.padding(8.dp),
                        color = itemTextColor,
                        style = textStyle
                    ) },
                    onClick = {
                        onItemSelected(item)
                        isExpanded.value = false
                    },
                    modifier = dropdownModifier
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(Color.Magenta, Color.Red)
                            )
                        )
                )
            }
        }
    }
}
