#!/usr/bin/env bash
# Placeholder art, no drawn art: one solid shape per drawable (a ring for the outlined ones, 2 dp wide), drawn
# with ImageMagick at xhdpi (2 px a dp) into src/main/res/drawable-xhdpi. Run: bash src/build/placeholders.sh
set -euo pipefail
D=$(dirname "$0")/../main/res/drawable-xhdpi
mkdir -p "$D"
while read -r name kind colour dp; do
  n=$((2 * dp)); c=$((n / 2 - 1)).5; r=$((n / 2))
  case $kind in
    rectangle) convert -size "${n}x$n" "xc:$colour" -strip "$D/$name.png" ;;
    oval) convert -size "${n}x$n" xc:none -fill "$colour" -draw "ellipse $c,$c $r,$r 0,360" -strip "$D/$name.png" ;;
    ring) convert -size "${n}x$n" xc:none -fill none -stroke "$colour" -strokewidth 4 \
            -draw "ellipse $c,$c $((r - 2)),$((r - 2)) 0,360" -strip "$D/$name.png" ;;
  esac
done <<'LIST'
always_visible oval #43A047 24
always_visible_white oval #FFFFFF 24
arrives oval #43A047 24
battery_charging rectangle #1E88E5 24
battery_full rectangle #43A047 24
battery_half rectangle #FFA000 24
battery_low rectangle #E53935 24
circle_solid_gray oval #BDBDBD 24
circle_stroke_gray ring #9E9E9E 24
clear oval #9E9E9E 24
leaves oval #E53935 24
location_off oval #FB8C00 16
logged_out oval #424242 16
marker_location_selected oval #FF7043 45
message_sending ring #9E9E9E 12
message_sent oval #43A047 12
offline oval #9E9E9E 16
online oval #43A047 16
place_avatar rectangle #1E88E5 48
places_only rectangle #1E88E5 24
places_only_white rectangle #FFFFFF 24
question_answer oval #1E88E5 24
settings rectangle #616161 24
thumb_down oval #E53935 24
thumb_up oval #43A047 24
action_new_circle oval #004D40 24
action_add_place rectangle #0D47A1 24
action_invite_contacts oval #4A148C 24
action_add_vehicles rectangle #212121 24
action_checkin oval #FFFF00 24
LIST
